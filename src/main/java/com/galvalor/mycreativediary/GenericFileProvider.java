/*
 * Reuses FileProvider unchanged under a class of this package.
 */
package com.galvalor.mycreativediary;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
