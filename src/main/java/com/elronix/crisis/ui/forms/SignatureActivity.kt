/*
 * Captures a handwritten signature for one form question, saves it as a file and returns its path
 * to the calling activity. onCreate reads the question index and title from the intent extras,
 * wires the save and cancel buttons, then builds the pad UI in code. Save rejects an empty pad,
 * writes the bitmap with toFile and passes the path to submitResult, which returns RESULT_OK with
 * SIGNATURE_PATH and QUESTION_INDEX. The CLEAR link is shown or hidden by the pad's signed and
 * cleared callbacks.
 */
package com.elronix.crisis.ui.forms

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.github.gcacace.signaturepad.views.SignaturePad
import com.elronix.crisis.BaseActivity
import com.elronix.crisis.R
import com.elronix.crisis.extensions.toDp
import com.elronix.crisis.extensions.toFile
import com.elronix.crisis.ui.views.CustomSignaturePad
import com.elronix.crisis.utils.DialogHelper

import java.io.Serializable

class SignatureActivity : BaseActivity() {

    /** View layout */
    private lateinit var signatureLayout: FrameLayout

    /** Signature pad */
    private lateinit var mSignaturePad: CustomSignaturePad

    /** Title shown to the user */
    private var title : String? = null;
    /** Question's index */
    private var questionIndex : Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)

        val bundle = intent.extras
        bundle?.run {
            // getInt falls back to 0 when the key is absent, so questionIndex is 0 rather than
            // null whenever extras exist. It stays null only when there are no extras at all.
            questionIndex = bundle.getInt("QUESTION_INDEX")
        }

        bundle?.run {
            // A missing FORM_TITLE leaves title null, so the header text is left empty.
            bundle.getString("FORM_TITLE")?.run {
                title = this
            }
        }

        signatureLayout = findViewById(R.id.signature_layout)

        val saveButton = findViewById<Button>(R.id.signature_btn_submit)
        saveButton.setOnClickListener {
            // Loading is shown before the empty check. For that reason the null branch of
            // submitResult must call hideLoading.
            showLoading("Saving...")

            // An untouched pad would save a blank image; submitResult(null) asks the user to sign.
            if (mSignaturePad.isEmpty) {
                submitResult(null)
                return@setOnClickListener
            }

            // Get signature bitmap & save it
            val bitmap = mSignaturePad.signatureBitmap
            // The file name carries the index, for example "sign-2" for question 2. It would be
            // "sign-null" when there were no extras. The path is returned only inside the
            // callback.
            bitmap.toFile(this, "sign-$questionIndex") { file ->
                Log.e(localClassName, "Signature $questionIndex saved to disk: ${file.path}")
                submitResult(file.absolutePath)
            }
        }

        val cancelButton = findViewById<Button>(R.id.signature_btn_cancel)
        cancelButton.setOnClickListener {
            finish()
        }

        // This must run in onCreate because mSignaturePad is lateinit. It is only assigned here,
        // and the save and clear handlers read it.
        setupSignatureUI()
    }

    fun submitResult(filePath: String?) {
        if (filePath != null) {
            Intent().apply {
                putExtra("SIGNATURE_PATH", filePath)
                // The cast picks the Serializable overload, since putExtra has no overload that
                // takes an Int? directly.
                putExtra("QUESTION_INDEX", questionIndex as Serializable?)
            }.run {
                setResult(Activity.RESULT_OK, this)
                finish()
            }
        } else {
            hideLoading()
            DialogHelper.showError(this@SignatureActivity, "No signature found, please sign your name and try again.")
        }
    }

    private fun setupSignatureUI() {
        val context: Context = this
        lateinit var clearBtn: TextView

        // The views are built as a chain. A horizontal header row holding the title and CLEAR is
        // wrapped by the first run in a vertical container with a 24dp bottom margin. The second
        // run adds the pad under the header and puts the container into signatureLayout.
        LinearLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    setMargins(0, 0, 0, 0)
                }
                orientation = LinearLayout.HORIZONTAL

                val questionTitle = TextView(context)
                questionTitle.text = title
                questionTitle.setTypeface(questionTitle.typeface, Typeface.BOLD)
                questionTitle.setTextColor(
                        ContextCompat.getColor(
                                questionTitle.context,
                                R.color.textDark))

            addView(questionTitle)

            clearBtn = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                gravity = Gravity.END
                text = "CLEAR"
                setTextColor(ContextCompat.getColor(this.context, R.color.colorRed))
                typeface = Typeface.DEFAULT_BOLD
                // INVISIBLE keeps the link's space reserved, so the header does not shift when it
                // appears.
                visibility = View.INVISIBLE
            }
                    addView(clearBtn)
                }
            .run {
                LinearLayout(context).apply {
                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                        setMargins(0, 0, 0, 24.toDp())
                    }
                    orientation = LinearLayout.VERTICAL

                    addView(this@run)
                }
            }
            .run {
                CustomSignaturePad(context).apply {
                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                    setOnSignedListener(object : SignaturePad.OnSignedListener {
                        override fun onStartSigning() {

                        }

                        override fun onSigned() {
                            clearBtn.visibility = View.VISIBLE
                        }

                        override fun onClear() {
                            clearBtn.visibility = View.INVISIBLE
                        }
                    })

                    this@run.addView(this)
                    // This fills the lateinit field that the save and clear handlers use.
                    mSignaturePad = this
                }
                signatureLayout.addView(this)
            }

        clearBtn.setOnClickListener {
            mSignaturePad.clear()
        }
    }

    companion object {
        /**
         * Kept on the companion so the code can be referenced without an instance.
         */
        const val SIGNATURE_REQUEST_CODE = 3124
    }
}
