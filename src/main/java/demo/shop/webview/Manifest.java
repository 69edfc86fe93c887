package demo.shop.webview;

/* 
   this class is a placeholder to show the c2d permission declaration. 
   normally we will get this file by compiling process in the android studio.
   Here we use it as a placeholder
 */
public final class Manifest {
	/**
	 * Holds the C2D message permission name, prefixed by the app package.
	 */
	public static final class permission {
			public static final String C2D_MESSAGE = "demo.shop.webview.permission.C2D_MESSAGE";
	}
}
