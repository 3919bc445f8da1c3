package com.lorlador.android;

/**
 * Values the server sends as numbers.
 */
public class LorladorConstants {

    /** An account's standing, by the id the profile carries. */
    public enum UserStanding {
        GOOD(0), OVER_QUOTA(1), SUSPENDED(2);

        private final int mId;

        UserStanding(int id) {
            mId = id;
        }

        /** The standing with that id; an unknown id counts as good. */
        public static UserStanding getValue(int id) {
            for (UserStanding standing : values()) {
                if (standing.mId == id) {
                    return standing;
                }
            }
            return GOOD;
        }
    }
}
