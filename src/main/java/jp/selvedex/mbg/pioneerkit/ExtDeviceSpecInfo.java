package jp.selvedex.mbg.pioneerkit;

/**
 * The head unit's description, given when advanced app mode starts.
 */
public class ExtDeviceSpecInfo {
}
