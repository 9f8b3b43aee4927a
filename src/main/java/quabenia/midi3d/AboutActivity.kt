/*
 * Shows the app's name and installed version in the about screen and offers two button handlers:
 * one opens the website in a browser, the other starts an email compose through an app chooser.
 */
package quabenia.midi3d

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        supportActionBar!!.title = String.format("About %s", resources.getString(R.string.app_name))

        // Flags 0 reads only the basic package info; if versionName is null the label reads
        // "Version null".
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        val version = pInfo.versionName

        val versionTextView = findViewById<TextView>(R.id.versionTextView)
        versionTextView.text = String.format("Version %s", version)
    }

    /**
     * Both handlers take a View so their signature fits layout click bindings; the view itself is
     * unused.
     */
    fun onWebsite(v: View) {
        this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.midi-maker.example")))
    }

    fun onEmail(v: View) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "plain/text"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@midi-maker.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "MIDI Space")
        intent.putExtra(Intent.EXTRA_TEXT, "")
        // The chooser asks which app to use on every send.
        startActivity(Intent.createChooser(intent, "Send mail..."))
    }
}
