/*
 * Fourteen constants in three phases, loading, expanding and saving, each with an in-progress
 * value and its outcomes.
 */
package com.ixrotor.AlfarizkiDev;

/**
 * What a playlist manager is doing or last did: loading, expanding or saving its playlist and how
 * that ended. The managers store it by name in their preferences, so the names must stay.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING,
    EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
