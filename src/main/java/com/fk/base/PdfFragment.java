package com.fk.base;

import android.app.Fragment;

/**
 * GoodsPdfActivity 声明了这个类型的字段，PDF 由 PDFView 直接显示
 */
public class PdfFragment extends Fragment {
}
