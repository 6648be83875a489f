package nz.co.braranex.android.compat.ui;

/**
 * Even though this activity is Deprecated, you can still inject your dependencies via the
 * parent classes.
 */
@Deprecated
public abstract class JDHDaggerActionBarActivity extends JDHDaggerAppCompatActivity {
}
