package com.ixrotor.AlfarizkiDev;

/**
 * Marks a component that keeps the audio cache ({@link AudioCacheService} implements it). It
 * declares no members: nothing calls one.
 */
public interface AudioCacheListener {
}
