/*
 * Has only STREAM, which PodcastPreferences returns for every context.
 */
package com.quaririo.masteranburungkenari;

/** How the player gets remote audio. */
public enum StreamType {
    STREAM
}
