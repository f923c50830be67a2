/*
 * Stand-in for the MuPDF viewer activity (not the real library; no renderer): a plain viewer of
 * the PDF named by the intent's data path, titled with EXTRA_PDF_NAME. It shows what can be read
 * from the file's own text without rendering it: the file name, the page count (its /Type /Page
 * objects) and the document's /Title when it has one.
 */
package com.mupdf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFActivity extends Activity {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern TITLE = Pattern.compile("/Title\\s*\\(([^)]*)\\)");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("EXTRA_PDF_NAME");
        setTitle(name);

        LinearLayout document = new LinearLayout(this);
        document.setOrientation(LinearLayout.VERTICAL);
        document.setPadding(32, 32, 32, 32);
        setContentView(document);
        TextView nameView = new TextView(this);
        nameView.setTextSize(24);
        nameView.setText(name);
        document.addView(nameView);

        File file = new File(getIntent().getData().getPath());
        addLine(document, file.getName());
        try {
            String text = FileUtils.readFileToString(file, "ISO-8859-1");
            if (!text.startsWith("%PDF-")) {
                addLine(document, "Not a PDF document");
                return;
            }
            int pages = 0;
            for (Matcher page = PAGE.matcher(text); page.find(); ) {
                pages++;
            }
            addLine(document, pages == 1 ? "1 page" : pages + " pages");
            Matcher title = TITLE.matcher(text);
            if (title.find()) {
                addLine(document, title.group(1));
            }
        } catch (IOException e) {
            addLine(document, "The document can't be read");
        }
    }

    private void addLine(LinearLayout document, String text) {
        TextView line = new TextView(this);
        line.setText(text);
        document.addView(line);
    }
}
