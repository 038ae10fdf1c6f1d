// Stand-in for com.hbb20.GThumb (the thumbnail library is not served here): a small working
// replacement view. It inflates its own layout (layout_gt_user_thumb: a solid circle with the
// white initials in relative_gt_foreground, and imageView_gt_real above it) and, when given a
// non-empty URL, loads that picture circle-cropped with Glide into imageView_gt_real; the initials
// stay underneath as the placeholder (the image view stays visible and is empty without a picture,
// so a bitmap put into it from outside, as GThumbExt does, shows too). Test hooks: getInitials(), getImageUrl().
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hbb20.gthumbnaillibrary.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GThumb extends FrameLayout {
    private ImageView imageView;
    private TextView initialsView;
    private String initials = "";
    private String imageUrl;

    public GThumb(Context context) {
        this(context, null);
    }

    public GThumb(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GThumb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_gt_user_thumb, this, true);
        imageView = findViewById(R.id.imageView_gt_real);
        initialsView = findViewById(R.id.textView_gt_initials);
    }

    /** Shows the initials of first and last name, or the picture at url when it is non-empty. */
    public void loadThumbForName(String url, String firstName, String lastName) {
        StringBuilder letters = new StringBuilder();
        appendFirstLetter(letters, firstName);
        appendFirstLetter(letters, lastName);
        show(url, letters.toString());
    }

    /**
     * Shows the initials of a full name (first letters of its first and last words; a number is
     * shown whole), or the picture at url when it is non-empty.
     */
    public void loadThumbForName(String url, String fullName) {
        List<String> words = new ArrayList<>();
        if (fullName != null) {
            for (String word : fullName.trim().split("\\s+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
        StringBuilder letters = new StringBuilder();
        if (words.size() == 1 && words.get(0).matches("\\d+")) {
            letters.append(words.get(0));
        } else if (!words.isEmpty()) {
            appendFirstLetter(letters, words.get(0));
            if (words.size() > 1) {
                appendFirstLetter(letters, words.get(words.size() - 1));
            }
        }
        show(url, letters.toString());
    }

    /** The initials currently shown. */
    public String getInitials() {
        return initials;
    }

    /** The picture URL of the last load, or null when only initials are shown. */
    public String getImageUrl() {
        return imageUrl;
    }

    private static void appendFirstLetter(StringBuilder out, String word) {
        if (word != null) {
            String trimmed = word.trim();
            if (!trimmed.isEmpty()) {
                out.appendCodePoint(trimmed.codePointAt(0));
            }
        }
    }

    private void show(String url, String letters) {
        initials = letters.toUpperCase(Locale.getDefault());
        initialsView.setText(initials);
        Glide.with(getContext().getApplicationContext()).clear(imageView);
        if (url != null && !url.trim().isEmpty()) {
            imageUrl = url;
            Glide.with(getContext().getApplicationContext())
                    .load(url)
                    .circleCrop()
                    .into(imageView);
        } else {
            imageUrl = null;
            imageView.setImageDrawable(null);
        }
    }
}
