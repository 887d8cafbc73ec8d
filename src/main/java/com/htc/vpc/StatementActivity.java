/*
 * Asks the user to accept a statement in a dialog before moving on. Agreeing with the checkbox
 * ticked stores "statement_done" as true in private preferences. Agreeing then opens MainActivity
 * with "skip_statement" set, while declining or cancelling the dialog just closes the activity.
 */
package com.htc.vpc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class StatementActivity extends AppCompatActivity {

    private AlertDialog.Builder builder = null;
    private AlertDialog dialog = null;
    private TextView tvDescription;
    private CheckBox cbDontAsk;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statement);
        showDialog();
    }

    private void showDialog() {
        // The dialog inflates its own copy of the statement layout, separate from the content
        // view, and the views looked up below belong to that copy.
        View view = View.inflate(this, R.layout.statement, null);
        builder = new AlertDialog.Builder(this);
        builder.setView(view)
                .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        agree();
                    }
                })
                .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancle();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                });
        dialog = builder.create();
        dialog.show();
        tvDescription = (TextView) view.findViewById(R.id.statement_desc_tv);
        cbDontAsk = (CheckBox) view.findViewById(R.id.statement_cb);
        // Both views are made visible in the dialog's copy whatever their visibility in the layout
        // file.
        tvDescription.setVisibility(View.VISIBLE);
        cbDontAsk.setVisibility(View.VISIBLE);
    }

    private void cancle() {
        // cancel() also runs the cancel listener set in showDialog, which finishes the activity as
        // well.
        dialog.cancel();
        finish();
    }

    private void agree() {
        // Only a ticked box writes the flag; an unticked box leaves any value saved earlier
        // unchanged.
        if (cbDontAsk != null && cbDontAsk.isChecked()) {
            setUpStatementStatus(true);
        }
        dialog.cancel();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("skip_statement",true);
        startActivity(intent);
        finish();
    }

    protected void setUpStatementStatus(boolean statement_done) {
        SharedPreferences statement_preference = getSharedPreferences("statement_preference", MODE_PRIVATE);
        // apply() commits asynchronously, so no success or failure of the write is reported back
        // here.
        statement_preference.edit().putBoolean("statement_done",statement_done).apply();
    }
}
