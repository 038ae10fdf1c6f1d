/*
 * A SignaturePad subclass that adds no behavior; both constructor arguments pass straight through.
 */
package com.elronix.crisis.ui.views

import android.content.Context
import android.util.AttributeSet
import com.github.gcacace.signaturepad.views.SignaturePad

class CustomSignaturePad(context: Context?, attrs: AttributeSet? = null) : SignaturePad(context, attrs)
