/*
 * Reads the playerType string from the private PodcastPreferences file and maps it back to a
 * PlayerType constant by name.
 */
package com.bellarix.lagurara;

import android.content.Context;

/**
 * Stored player choice; STREAM unless something was stored.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {}

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}
