// Stand-in for the Aviary editor's MegaPixels: output sizes (the stand-in editor ignores them).
package com.aviary.android.feather.headless.utils;

public enum MegaPixels {
	Mp5
}
