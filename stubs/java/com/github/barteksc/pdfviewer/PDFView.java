package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PDF viewer library's view (a PDF renderer, not served by a registry). Written
 * for this project: load() shows the file's name and its page count as plain text instead of
 * rendering the pages. The display options are accepted and not used.
 */
public class PDFView extends TextView {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public void load() {
            int pages = 0;
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                byte[] bytes = new byte[(int) file.length()];
                in.readFully(bytes);
                Matcher m = PAGE.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
                while (m.find()) {
                    pages++;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            setText(file.getName() + "\n" + pages + " pages");
        }
    }
}
