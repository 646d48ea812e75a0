/*
 * Lists the states a playlist job moves through, from loading and expanding to saving, each with
 * its success, failure and cancel outcomes.
 */
package com.mivorio.dev614087.app992430;

/**
 * Status of a playlist manager's last job. The managers persist the constant names, so renaming
 * a constant breaks values stored earlier.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
