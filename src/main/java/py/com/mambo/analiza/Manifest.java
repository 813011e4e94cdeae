/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant.
 */
package py.com.mambo.analiza;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "py.com.mambo.analiza.permission.C2D_MESSAGE";
    }
}
