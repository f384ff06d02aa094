/*
 * Shows a progress indicator and, when the launching intent carries a config JSON string, starts
 * registration through BaseTridentSDK. This activity serves as both the host and the
 * response-callback holder. The indicator is dismissed when the activity is destroyed.
 */
package com.elvevio.tridentity.sdk

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elvevio.tridentity.sdk.di.ResponseCallbackHolder
import com.elvevio.tridentity.sdk.utils.ActivityProgressIndicator
import org.json.JSONObject

class CustomLoaderActivity : AppCompatActivity(), ResponseCallbackHolder {
    lateinit var progress:ActivityProgressIndicator
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register_invocation)
        val intent = intent;
        val config = intent.getStringExtra("config");

        progress = ActivityProgressIndicator(this);
        progress.show();
        // Without a config the loader stays shown and no registration starts.
        if (config != null) {
            BaseTridentSDK.getInstance().registration(this, JSONObject(config), this);
        }

    }

    override fun onDestroy() {
        super.onDestroy();
        progress.dismiss();
    }
}
