/*
 * Hosts NStationFragment in a screen padded clear of the system bars, with back and close buttons.
 * On creation it shows a custom top toast if a message is stored under PREFER_TOAST in the
 * NStationSDK preferences. It records its state in NStationUtils.activityFlags under its class
 * name. The flag is set true in onResume and false in onDestroy. A new intent whose
 * finish_sdk_activities extra is true closes a running instance.
 */
package com.mitetix.nstation.ui.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.mitetix.nstation.R
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.ui.fragment.NStationFragment

class NStationActivity : AppCompatActivity() {

    lateinit var sp: SharedPreferences;

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ns_activity_n_station)
        val rootView = window.decorView.findViewById<View>(android.R.id.content)
        // Pads the content root by the system bar insets and returns windowInsets unconsumed, so
        // child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            windowInsets
        }
        // Asks for an inset pass so the listener runs even if insets were already dispatched.
        ViewCompat.requestApplyInsets(rootView)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        // Close goes through NStationUtils.finishSdkActivities to end the SDK's activities, while
        // back finishes only this one.
        findViewById<View>(R.id.title_close).setOnClickListener { NStationUtils.finishSdkActivities(this) }

         val fragment = NStationFragment();
         val fragmentManager = supportFragmentManager;
         val fragmentTransaction = fragmentManager.beginTransaction();
         // replace puts a new NStationFragment into cl_fragment each time onCreate runs.
         fragmentTransaction.replace(R.id.cl_fragment, fragment);
         fragmentTransaction.commit();

        sp = getSharedPreferences("NStationSDK", MODE_PRIVATE)
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: View = inflater.inflate(R.layout.ns_custom_toast, null)
        val toastMessage = sp.getString("PREFER_TOAST", "")
        // isEmpty treats both null and the missing-key default as no message, so no toast is built
        // or shown.
        if (!TextUtils.isEmpty(toastMessage)) {
            val textView = layout.findViewById<TextView>(R.id.log_toast_text)
            val imgview = layout.findViewById<ImageView>(R.id.logo_img)
            imgview.setImageResource(R.drawable.logo);
            textView.text = toastMessage
            textView.setTextColor(resources.getColor(android.R.color.white))
            with(Toast(this)) {
                setGravity(Gravity.TOP, 0, 16)
                duration = Toast.LENGTH_SHORT
                // Setting view makes this a custom toast that shows the logo and the stored
                // message, placed 16 px below the top edge.
                view = layout
                show()
            }
        }
    }

    override fun onDestroy() {
        // Set false before super.onDestroy so this class name reads as inactive once the activity
        // is gone; onResume sets it back to true.
        NStationUtils.activityFlags[NStationActivity::class.java.name] = false
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        NStationUtils.activityFlags[NStationActivity::class.java.name] = true
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            // Only a true extra finishes the activity; a null intent or a missing extra falls back
            // to false and is ignored.
            if (it.getBooleanExtra("finish_sdk_activities", false)) {
                finish()
            }
        }
    }

}
