package nz.co.braranex.android.daggerdrawer.compat.app;

/**
 * @deprecated Use {@link JDDAppCompatActivity}.
 */
@Deprecated
public class JDDActionBarActivity extends JDDAppCompatActivity {
}
