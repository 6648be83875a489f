package jp.selvedex.mbg.pioneerkit;

/**
 * Callbacks from the kit to the app about the head unit.
 */
public interface IExtRequiredListener {
	/** 認証結果通知. */
	void onCertifiedResult(boolean result);
	/** 駐車情報 */
	@Deprecated
	void onReceiveParkingInfo(boolean isParking);
	/** パーキングスイッチ通知. */
	void onReceiveParkingSwitch(boolean isParking);
	/** 非車両停止状態通知. */
	void onReceiveDriveStopping(boolean result);
	/** アプリ認証要求. */
	ExtCertifiedInfo onRequireCertification();
	/** アドバンスドモード開始. */
	void onStartAdvancedAppMode(ExtDeviceSpecInfo devInfo);
	/** アドバンスドモード終了. */
	void onStopAdvancedAppMode();
}
