/*
 * Shows a toast whose view is a rounded, coloured TextView built from the options set on Builder.
 * Each setter records one value and returns the builder for chaining. show reads all the values at
 * once, so every setter call must come before it.
 */
package garteto;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

/** A coloured banner toast with the message (Utilities' success and error toasts). */
public class ToastBanner {

    public static class Builder {
        private final Context context;
        private String message = "";
        private int textColor;
        private int backgroundColor;
        private int duration = Toast.LENGTH_SHORT;
        private int padding;
        private int gravity;
        private float textSize = 14f;
        /**
         * Starts at 0, so the corners are square unless applyDefaults runs.
         */
        private float cornerRadius;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) { this.message = message; return this; }
        public Builder setTextColor(int color) { this.textColor = color; return this; }
        public Builder setBackgroundColor(int color) { this.backgroundColor = color; return this; }
        /** Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). */
        public Builder setDuration(int duration) { this.duration = duration; return this; }
        /** Padding in dp. */
        public Builder setPadding(int padding) { this.padding = padding; return this; }
        public Builder setGravity(int gravity) { this.gravity = gravity; return this; }

        /** The banner's text size and corners. */
        public Builder applyDefaults() {
            textSize = 16f;
            cornerRadius = 6f;
            return this;
        }

        public void show() {
            // The density factor converts the dp-based padding and corner radius into pixels.
            float density = context.getResources().getDisplayMetrics().density;
            TextView view = new TextView(context);
            view.setText(message);
            view.setTextColor(textColor);
            view.setTextSize(textSize);
            // Each side gets padding times density times two pixels; for example, 8 with density 2
            // gives 32.
            int px = Math.round(padding * density * 2);
            view.setPadding(px, px, px, px);
            GradientDrawable background = new GradientDrawable();
            background.setColor(backgroundColor);
            background.setCornerRadius(cornerRadius * density);
            view.setBackground(background);
            // makeText supplies the duration, and the custom view then replaces the toast's
            // standard look.
            Toast toast = Toast.makeText(context, message, duration);
            toast.setView(view);
            // A gravity of 0, the default, leaves the toast at the system's position.
            if (gravity != 0) toast.setGravity(gravity, 0, 0);
            toast.show();
        }
    }
}
