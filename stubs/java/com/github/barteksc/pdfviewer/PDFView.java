// Stand-in for com.github.barteksc.pdfviewer.PDFView (a native PDF renderer, not served here): a
// plain view usable from XML. fromFile(file).load() keeps the file and shows that it is loaded with
// a centred label holding the file name. Test hooks: getLoadedFile(), getLabelText().
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class PDFView extends RelativeLayout {
    private final TextView label;
    private File loadedFile;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(label, params);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** The file of the last load(), or null before any. */
    public File getLoadedFile() {
        return loadedFile;
    }

    /** The text the view shows ("PDF: name" once loaded). */
    public CharSequence getLabelText() {
        return label.getText();
    }

    private void show(File file) {
        loadedFile = file;
        label.setText(file == null ? "" : "PDF: " + file.getName());
    }

    public class Configurator {
        private final File file;

        Configurator(File file) {
            this.file = file;
        }

        /**
         * Shows only a label with the file name, set at once, whereas the library's load() renders
         * the PDF's pages in the background.
         */
        public void load() {
            show(file);
        }
    }
}
