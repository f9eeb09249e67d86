/*
 * Base class for checking a value of type T. A subclass implements validate and calls addViolation
 * once for each rule that fails. Each call adds a message to violations, and showErrorDialog then
 * shows all of them in one alert.
 */
package edu.nornedor.birds.android.commons.validation;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;

import edu.nornedor.birds.android.commons.R;

import java.util.ArrayList;
import java.util.List;

public abstract class InputValidator<T> {

    protected Context context;
    /**
     * getViolations hands out this same list object, not a copy, and nothing here empties it
     * between validate calls.
     */
    protected List<ConstraintViolation> violations = new ArrayList<>();


    public InputValidator(Context context) {
        this.context = context;
    }


    protected void addViolation(String message) {
        ConstraintViolation violation = new ConstraintViolation(message);
        violations.add(violation);
    }


    protected void addViolation(int messageId) {
        // Resolves the string resource through the context, then records it as a literal message
        // would be.
        addViolation(context.getString(messageId));
    }


    public abstract boolean validate(T input);


    public List<ConstraintViolation> getViolations() {
        return violations;
    }


    public AlertDialog showErrorDialog() {
        String message = context.getString(R.string.input_validator_error_message);
        message += "\n\n";
        // For violations "A" and "B" the text is the header, a blank line, then a bulleted "A"
        // line and a bulleted "B" line.
        for (ConstraintViolation violation : violations)
        {
            message += "  \u2022 " + violation.getMessage() + "\n";
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), null)
                .create();
        alertDialog.show();
        return alertDialog;
    }

}
