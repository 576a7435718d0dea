/*
 * Holds a picker message: a prompt text and its choices, each a value with a label and a selected
 * flag. MessageContent.Adapter writes it as a JSON object with text and choices, and reads one
 * back from any JSON object that has choices, with the text defaulting to empty.
 */
package im.crisp.client.internal.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Content of a message that offers choices.
 */
public final class PickerContent extends MessageContent {

    @SerializedName("text")
    private String text;

    @SerializedName("choices")
    private List<Choice> choices;

    /**
     * The list is kept as given rather than copied, so getChoices returns that same list.
     */
    public PickerContent(@NonNull String text, @NonNull List<Choice> choices) {
        this.text = text;
        this.choices = choices;
    }

    @NonNull
    public String getText() {
        return text;
    }

    @NonNull
    public List<Choice> getChoices() {
        return choices;
    }

    /**
     * One choice of a picker.
     */
    public static final class Choice {

        @SerializedName("value")
        private String value;

        @SerializedName("label")
        private String label;

        /**
         * Set only when read from JSON, since the constructor leaves it false and nothing here
         * changes it.
         */
        @SerializedName("selected")
        private boolean selected;

        public Choice(@NonNull String value, @NonNull String label) {
            this.value = value;
            this.label = label;
        }

        @NonNull
        public String getValue() {
            return value;
        }

        @NonNull
        public String getLabel() {
            return label;
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
