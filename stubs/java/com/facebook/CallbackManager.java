// Stand-in for the Facebook SDK (sign-in). The stand-in LoginManager delivers its result without a
// sign-in screen, so no activity result belongs to it and onActivityResult handles none.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
