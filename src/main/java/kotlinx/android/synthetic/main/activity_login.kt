// Hand-written stand-in for what the Kotlin Android Extensions plugin generated for
// layout/activity_login.xml, so that `import kotlinx.android.synthetic.main.activity_login.*` in
// LoginActivity keeps compiling without the plugin (which Maven cannot run). One property per id of
// the layout that LoginActivity reads, typed as in the layout.
@file:Suppress("PackageDirectoryMismatch", "ObjectPropertyName")
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.elronix.crisis.R
import com.google.android.material.textfield.TextInputEditText

/**
 * Each property repeats the lookup on every read, through the receiving activity's findViewById
 * with the declared type; being inline, the lookup is copied into each caller. Any Activity can
 * use these, but an activity whose content lacks the id makes the read throw, because the result
 * goes into a non-null type.
 */
inline val Activity.login_layout_root: FrameLayout get() = findViewById(R.id.login_layout_root)
inline val Activity.login_layout_content: LinearLayout get() = findViewById(R.id.login_layout_content)
/**
 * A view whose class differs from the declared type makes the read fail with ClassCastException,
 * so each type has to match the widget in the layout.
 */
inline val Activity.login_edit_email: TextInputEditText get() = findViewById(R.id.login_edit_email)
inline val Activity.login_edit_password: TextInputEditText get() = findViewById(R.id.login_edit_password)
inline val Activity.login_btn_sign_in: Button get() = findViewById(R.id.login_btn_sign_in)
inline val Activity.login_btn_forgot_password: Button get() = findViewById(R.id.login_btn_forgot_password)
inline val Activity.login_btn_sign_up: Button get() = findViewById(R.id.login_btn_sign_up)
/**
 * Because every read repeats the lookup, a caller that touches one of these views many times can
 * hold it in a local.
 */
inline val Activity.login_layout_encryption_splash: LinearLayout get() = findViewById(R.id.login_layout_encryption_splash)
inline val Activity.login_company_logo: ImageView get() = findViewById(R.id.login_company_logo)
inline val Activity.login_encryption_progress: ProgressBar get() = findViewById(R.id.login_encryption_progress)
inline val Activity.login_encryption_splash_text_description: TextView get() = findViewById(R.id.login_encryption_splash_text_description)
