package com.dorsavia.util;

import java.io.File;

public interface OnFileChange {
    void onFileChange(File file);
}
