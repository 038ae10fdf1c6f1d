/*
 * Drives the forms feature under Robolectric. Each test signs in, taps the dashboard forms card
 * and opens a form row, then works either the fixed screener screen or the dynamic form built from
 * a form document's "fields" list. setUp reseeds TestBackend with three form documents, two of
 * which list the signed-in user's company. Submissions are checked by reading back the single
 * completedForms document and formLog entry. Signing catches the intent MainActivity started for a
 * result, builds SignatureActivity from it, draws on its pad and hands the result back with
 * receiveResult, so the order tap, build, draw, submit, receive must be kept.
 */
package com.elronix.crisis.ui.forms

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.TestBackend
import com.elronix.crisis.TestBackend.downloadUrl
import com.elronix.crisis.TestBackend.ref
import com.elronix.crisis.dialogMessage
import com.elronix.crisis.idleUi
import com.elronix.crisis.menu
import com.elronix.crisis.nav
import com.elronix.crisis.rowTexts
import com.elronix.crisis.rows
import com.elronix.crisis.startSignedIn
import com.elronix.crisis.ui.library.FileViewerActivity
import com.elronix.crisis.waitFor
import com.github.barteksc.pdfviewer.PDFView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.firebase.Timestamp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FormsJobsTest {

    /**
     * The three question texts are compared verbatim as keys of the stored answer maps, so any
     * change to the app's wording must be copied here or the answers assertion fails.
     */
    private val q1 = "Within the last 10 days, have you been diagnosed with COVID-19 or had a test confirming you have the virus?"
    private val q2 = "Do you live in the same household with, or have you had to close contact in the past 14 days with someone who has been in isolation for COVID-19 or had a test confirming they have the virus?"
    private val q3 = "Have you had any one or more of these symptoms today or within the past 24 hours, which is new or not explained by a reason other than possibly having COVID-19?"
    /**
     * Path of the seeded screener form; a submitted screener's "form" field must be a reference to
     * exactly this path.
     */
    private val screenerPath = "forms/2e6KGb600qt0gw9PXrmg"
    /**
     * Set in setUp from the id addUser returns, then compared as the users/<id> reference on
     * completed forms.
     */
    private lateinit var bob: String

    @Before
    fun setUp() {
        // Clears the shared backend first so documents and users from an earlier test cannot leak
        // into the list or into the single() lookups below.
        TestBackend.reset()
        TestBackend.addCompany()
        bob = TestBackend.addUser("Bob", "Baker")
        val mine = ref("companies/${TestBackend.COMPANY}")
        // Reference to a second company: forms that list only this one must stay out of the list,
        // while a form listing both must still appear, so membership is tested rather than the
        // first element.
        val other = ref("companies/company2")
        TestBackend.db.document(screenerPath).set(hashMapOf("title" to "Daily Health Screener",
            "description" to "Answer before your shift", "companies" to listOf(mine)))
        // Two boolean fields and a signature field, in this order; answer() uses row indexes 0 and
        // 1 and signatureImage() uses row 2, so reordering these breaks those helpers.
        TestBackend.db.document("forms/incident").set(hashMapOf("title" to "Incident Report", "description" to "After an incident",
            "companies" to listOf(other, mine), "fields" to listOf(
                hashMapOf("title" to "Anyone hurt?", "type" to "boolean"),
                hashMapOf("title" to "Alarm used?", "type" to "boolean"),
                hashMapOf("title" to "Supervisor", "type" to "signature"))))
        TestBackend.db.document("forms/elsewhere").set(hashMapOf("title" to "Other Company Form", "companies" to listOf(other)))
        // Flushes the pending writes so the forms exist before any activity queries them.
        TestBackend.idle()
    }

    @Test
    fun formsCardListsMyCompanysForms() {
        val activity = openForms()

        val list = activity.findViewById<RecyclerView>(R.id.generic_recycler)
        // Sorted because the list order is not part of the rule; "Other Company Form" must be
        // absent.
        assertEquals(listOf("Daily Health Screener", "Incident Report"), rowTexts(list, R.id.item_form_title).sorted())
        assertTrue("After an incident" in rowTexts(list, R.id.item_form_description))
    }

    @Test
    fun dailyHealthScreenerSubmitsAnswersAndSignature() {
        val activity = openForms()
        openRow(activity, "Daily Health Screener")
        // The screener opens its own destination, not the generic "Form" one used by the incident
        // report.
        assertEquals("Daily Health Screener", activity.nav().currentDestination?.label)

        activity.findViewById<RadioButton>(R.id.daily_health_radio_q1_no).performClick()
        activity.findViewById<RadioButton>(R.id.daily_health_radio_q2_no).performClick()
        // Answering q3 yes while the others are no makes the stored answers mix false and true,
        // which shows each button maps to its own question.
        activity.findViewById<RadioButton>(R.id.daily_health_radio_q3_yes).performClick()
        sign(activity, activity.findViewById(R.id.daily_health_signature_image))
        val submit = activity.findViewById<Button>(R.id.daily_health_btn_submit)
        // Submit is enabled only once every question has an answer and a signature is present; the
        // next test checks both missing cases.
        assertTrue(submit.isEnabled)
        submit.performClick()
        // The log entry is the last write of a submission, so waiting for it means the completed
        // form and its upload are done too.
        waitFor { TestBackend.collection("formLog").isNotEmpty() }

        val completed = TestBackend.db.collection("completedForms")
        var id = ""
        // The completed form's id is generated, so it is read from the collection; single() also
        // proves exactly one document was written. idle() lets the listener run before id is used.
        completed.get().addOnSuccessListener { id = it.documents.single().id }
        TestBackend.idle()
        val doc = TestBackend.doc("completedForms/$id")!!
        // The signature image is uploaded under forms/<id>/Signature.jpg, and its download URL is
        // stored as the last answer.
        val signature = downloadUrl("forms/$id/Signature.jpg")
        // Answers are a list of one-entry maps in question order, with the signature appended
        // under the key "Signature".
        assertEquals(listOf(mapOf(q1 to false), mapOf(q2 to false), mapOf(q3 to true), mapOf("Signature" to signature)), doc["answers"])
        assertEquals(ref(screenerPath), doc["form"])
        assertEquals(ref("users/$bob"), doc["user"])
        assertTrue(doc["date"] is Timestamp)
        val log = TestBackend.collection("formLog").single()
        assertEquals("completed", log["logType"])
        assertEquals(ref("completedForms/$id"), log["document"])
        assertEquals("Bob Baker completed the Daily Health Screener form.", log["message"])
        // A successful submit navigates back to the forms list.
        assertEquals("Forms", activity.nav().currentDestination?.label)
    }

    @Test
    fun screenerWithoutAnAnswerOrSignatureCannotBeSubmitted() {
        val activity = openForms()
        openRow(activity, "Daily Health Screener")

        // Every answer, but the signature was cancelled.
        activity.findViewById<RadioButton>(R.id.daily_health_radio_q1_yes).performClick()
        activity.findViewById<RadioButton>(R.id.daily_health_radio_q2_no).performClick()
        activity.findViewById<RadioButton>(R.id.daily_health_radio_q3_no).performClick()
        // Tapping the signature image starts SignatureActivity for a result; cancelling it must
        // leave the screen without a signature.
        activity.findViewById<View>(R.id.daily_health_signature_image).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val pad = Robolectric.buildActivity(SignatureActivity::class.java, request).setup().get()
        pad.findViewById<View>(R.id.signature_btn_cancel).performClick()
        assertTrue(pad.isFinishing)
        // Hands the cancelled pad's result code and intent back to MainActivity as Android would;
        // submit must stay disabled.
        shadowOf(activity).receiveResult(request, shadowOf(pad).resultCode, shadowOf(pad).resultIntent)
        idleUi()
        assertFalse(activity.findViewById<Button>(R.id.daily_health_btn_submit).isEnabled)

        // A fresh screener: signed, one answer missing.
        activity.onBackPressed()
        idleUi()
        openRow(activity, "Daily Health Screener")
        activity.findViewById<RadioButton>(R.id.daily_health_radio_q1_yes).performClick()
        activity.findViewById<RadioButton>(R.id.daily_health_radio_q3_no).performClick()
        sign(activity, activity.findViewById(R.id.daily_health_signature_image))
        assertFalse(activity.findViewById<Button>(R.id.daily_health_btn_submit).isEnabled)
        // Nothing reaches the backend while submit is disabled.
        assertTrue(TestBackend.collection("completedForms").isEmpty())
    }

    @Test
    fun signaturePadDrawsClearsAndReturnsTheSignature() {
        // FORM_TITLE is shown on the pad; QUESTION_INDEX is echoed back in the result and names
        // the saved file, so index 2 yields cache file sign-2.
        val intent = Intent(RuntimeEnvironment.getApplication(), SignatureActivity::class.java)
            .putExtra("FORM_TITLE", "Incident Report").putExtra("QUESTION_INDEX", 2)
        val activity = Robolectric.buildActivity(SignatureActivity::class.java, intent).setup().get()
        idleUi()
        // The pad and the CLEAR label are found by type and text by walking the whole view tree.
        val pad = find<SignaturePad>(activity.window.decorView)
        val clear = find<TextView>(activity.window.decorView) { it.text == "CLEAR" }
        assertTrue(find<TextView>(activity.window.decorView) { it.text == "Incident Report" }.isShown)

        draw(pad)
        assertFalse(pad.isEmpty)
        // CLEAR is shown only while the pad holds strokes and becomes INVISIBLE, not GONE, once
        // cleared.
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        assertTrue(pad.isEmpty)
        assertEquals(View.INVISIBLE, clear.visibility)
        activity.findViewById<View>(R.id.signature_btn_submit).performClick()
        idleUi()
        // Submitting an empty pad shows this dialog and keeps the activity open, so the user can
        // sign and retry.
        assertEquals("No signature found, please sign your name and try again.", dialogMessage())
        assertFalse(activity.isFinishing)
        closeDialog()

        draw(pad)
        activity.findViewById<View>(R.id.signature_btn_submit).performClick()
        // Polls until the pad finishes after a real signature is submitted.
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals(2, result.getIntExtra("QUESTION_INDEX", -1))
        // The result points at cacheDir/sign-<index>; a non-zero file length shows the image was
        // actually written.
        assertEquals(File(activity.cacheDir, "sign-2").path, result.getStringExtra("SIGNATURE_PATH"))
        assertTrue(File(result.getStringExtra("SIGNATURE_PATH")!!).length() > 0)
    }

    @Test
    fun screenerDocumentMenuOpensTheLocalCopy() {
        val activity = openForms()
        openRow(activity, "Daily Health Screener")

        // The document-info menu item starts the file viewer with DOWNLOAD_PATH taken from a
        // string resource.
        menu(activity).performIdentifierAction(R.id.form_menu_document_info, 0)
        idleUi()
        val intent = shadowOf(activity).nextStartedActivity
        val url = intent.getStringExtra("DOWNLOAD_PATH")!!
        assertEquals(activity.getString(R.string.daily_health_screener_document_url), url)
        // The configured address must be local, either a loopback host or a file URI, so the test
        // never reaches the network.
        assertTrue(Uri.parse(url).host == "127.0.0.1" || url.startsWith("file:"))

        // The viewer loads whatever that setting names; here a copy in a local file.
        val copy = File.createTempFile("screener", ".pdf").apply { writeText("%PDF screener"); deleteOnExit() }
        // Only DOWNLOAD_PATH is replaced; the other extras in the intent the app built stay as
        // they were.
        intent.putExtra("DOWNLOAD_PATH", copy.toURI().toString())
        val viewer = Robolectric.buildActivity(FileViewerActivity::class.java, intent).setup().get()
        waitFor { viewer.findViewById<PDFView>(R.id.file_viewer_pdf_view).loadedFile != null }
        assertEquals("%PDF screener", viewer.findViewById<PDFView>(R.id.file_viewer_pdf_view).loadedFile.readText())
        // The viewer title is the form title followed by " PDF".
        assertEquals("Daily Health Screener PDF", viewer.title)
    }

    @Test
    fun screenerDocumentThatCannotBeFetchedEndsTheLoading() {
        val activity = openForms()
        openRow(activity, "Daily Health Screener")
        menu(activity).performIdentifierAction(R.id.form_menu_document_info, 0)
        idleUi()
        val intent = shadowOf(activity).nextStartedActivity
        // Points the viewer at a file that does not exist in the cache directory, so the fetch
        // fails.
        intent.putExtra("DOWNLOAD_PATH", File(activity.cacheDir, "no-such-screener.pdf").toURI().toString())
        val viewer = Robolectric.buildActivity(FileViewerActivity::class.java, intent).setup().get()
        // A failed fetch must still hide the loading splash, show the error dialog and keep the
        // PDF view hidden.
        waitFor { viewer.findViewById<View>(R.id.loading_splash).visibility != View.VISIBLE }
        assertEquals("Failed to load file, please check Internet connection and try again.", dialogMessage())
        assertNotEquals(View.VISIBLE, viewer.findViewById<View>(R.id.file_viewer_pdf_view).visibility)
    }

    @Test
    fun otherFormsOpenAsDynamicFormAndSubmit() {
        val activity = openForms()
        openRow(activity, "Incident Report")
        // Any form other than the screener opens the generic "Form" destination, built from the
        // document's fields.
        assertEquals("Form", activity.nav().currentDestination?.label)

        val layout = activity.findViewById<LinearLayout>(R.id.form_dynamic_layout)
        assertEquals("After an incident", activity.findViewById<TextView>(R.id.form_description_text).text)
        // Each field becomes a row whose first child is its title, numbered from 1 as "n. title".
        assertEquals(listOf("1. Anyone hurt?", "2. Alarm used?", "3. Supervisor"),
            (0 until layout.childCount).map { ((layout.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString() })
        // answer() clicks the radio button by its label; "Yes" is stored as true and "No" as
        // false.
        answer(layout, 0, "Yes")
        answer(layout, 1, "No")
        sign(activity, signatureImage(layout))
        activity.findViewById<View>(R.id.form_btn_submit).performClick()
        waitFor { TestBackend.collection("formLog").isNotEmpty() }

        var id = ""
        TestBackend.db.collection("completedForms").get().addOnSuccessListener { id = it.documents.single().id }
        TestBackend.idle()
        val doc = TestBackend.doc("completedForms/$id")!!
        // Boolean answers are keyed by field title, but the signature field is stored under
        // "Signature", not under its title "Supervisor".
        assertEquals(listOf(mapOf("Anyone hurt?" to true), mapOf("Alarm used?" to false),
            mapOf("Signature" to downloadUrl("forms/$id/Signature.jpg"))), doc["answers"])
        assertEquals(ref("forms/incident"), doc["form"])
        assertEquals(ref("users/$bob"), doc["user"])
        assertEquals("Bob Baker completed the Incident Report form.", TestBackend.collection("formLog").single()["message"])
        assertEquals("Forms", activity.nav().currentDestination?.label)
    }

    @Test
    fun dynamicFormRefusesMissingAnswerOrSignature() {
        val activity = openForms()
        openRow(activity, "Incident Report")
        val layout = activity.findViewById<LinearLayout>(R.id.form_dynamic_layout)
        answer(layout, 0, "Yes")
        answer(layout, 1, "No")

        // No signature.
        activity.findViewById<View>(R.id.form_btn_submit).performClick()
        idleUi()
        // With both questions answered, a missing signature gives this message and nothing is
        // written.
        assertEquals("Signature Required", dialogMessage())
        closeDialog()

        // Signed, but one question unanswered.
        sign(activity, signatureImage(layout))
        ((layout.getChildAt(1) as ViewGroup).getChildAt(1) as RadioGroup).clearCheck()
        activity.findViewById<View>(R.id.form_btn_submit).performClick()
        idleUi()
        assertEquals("Form has not been completed.", dialogMessage())
        assertTrue(TestBackend.collection("completedForms").isEmpty())
        assertTrue(TestBackend.collection("formLog").isEmpty())
        // A refused submit writes nothing and stays on the form, so the user can finish it.
        assertEquals("Form", activity.nav().currentDestination?.label)
    }

    // --- helpers ---

    private fun openForms(): MainActivity {
        // The forms card must be visible for a plain signed-in user before it is tapped.
        val activity = startSignedIn("bob")
        val card = activity.findViewById<View>(R.id.dash_forms_card)
        assertEquals(View.VISIBLE, card.visibility)
        card.performClick()
        idleUi()
        return activity
    }

    private fun openRow(activity: MainActivity, title: String) {
        val list = activity.findViewById<RecyclerView>(R.id.generic_recycler)
        // Picks the first row with a matching title; first() throws if no row matches, failing the
        // test.
        rows(list).first { it.findViewById<TextView>(R.id.item_form_title).text == title }.performClick()
        idleUi()
    }

    /** Taps the signature box, signs in SignatureActivity and hands its result back, as Android does. */
    private fun sign(activity: MainActivity, box: View) {
        box.performClick()
        // Takes and removes the intent the tap recorded; building SignatureActivity from it keeps
        // the extras, so the result matches the request.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val signature = Robolectric.buildActivity(SignatureActivity::class.java, request).setup().get()
        idleUi()
        // With no matcher, find returns the first SignaturePad in the tree.
        draw(find(signature.window.decorView))
        signature.findViewById<View>(R.id.signature_btn_submit).performClick()
        waitFor { signature.isFinishing }
        // Delivers the pad's result to MainActivity, which sets the signature image, as checked
        // next.
        shadowOf(activity).receiveResult(request, shadowOf(signature).resultCode, shadowOf(signature).resultIntent)
        idleUi()
        assertNotNull((box as ImageView).drawable)
    }

    private fun draw(pad: SignaturePad) {
        // Draws one stroke with a shared down time: a down, ten moves 16 ms apart, then an up. x
        // runs from 0.2 to 0.8 of the width (0.2 + 10 × 0.06), and y steps through 0.5, 0.6 and
        // 0.7 of the height by i % 3; for example, i = 1 gives (0.26w, 0.6h). The pad must already
        // be laid out, since the points scale with its size.
        val t = SystemClock.uptimeMillis()
        val w = pad.width.toFloat()
        val h = pad.height.toFloat()
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.5f, 0))
        for (i in 1..10) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, MotionEvent.ACTION_MOVE, w * (0.2f + i * 0.06f), h * (0.5f + (i % 3) * 0.1f), 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 0.8f, h * 0.5f, 0))
        idleUi()
    }

    /**
     * The question index is the row's position in the layout; the row's second child is its
     * RadioGroup, and first() throws if no button has the given text.
     */
    private fun answer(layout: LinearLayout, question: Int, text: String) {
        val group = (layout.getChildAt(question) as ViewGroup).getChildAt(1) as RadioGroup
        (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text == text }.performClick()
    }

    /**
     * Row 2 is the signature field; its second child is a container whose first child is the image
     * that starts the pad.
     */
    private fun signatureImage(layout: LinearLayout): View =
        ((layout.getChildAt(2) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0)

    private fun closeDialog() {
        // Closes the latest MaterialDialogs dialog through its positive button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.md_button_positive).performClick()
        idleUi()
    }

    /**
     * T is reified so filterIsInstance can filter by type; the matcher accepts everything by
     * default, and first() throws when nothing matches.
     */
    private inline fun <reified T : View> find(root: View, noinline match: (T) -> Boolean = { true }): T =
        all(root).filterIsInstance<T>().first(match)

    /**
     * Lists the root and all descendants depth-first, each parent before its children.
     */
    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
}
