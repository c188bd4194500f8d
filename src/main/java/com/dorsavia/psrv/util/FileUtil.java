package com.dorsavia.psrv.util;

/**
 * Various common utils to handle files
 */
public class FileUtil extends com.dorsavia.util.zip.FileUtil {

}
