/*
 * Base plugin type whose init and onActivityResult hooks do nothing unless overridden.
 */
package com.fennetra.plugin;

import android.app.Activity;
import android.content.Intent;

public class PluginBase {
    public void init(final Activity activity) {
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    }
}
