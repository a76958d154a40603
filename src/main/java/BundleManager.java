/**
 * Maps the resource and descriptor names the code asks for to the names they have in the suite.
 * This suite keeps every name as it is.
 */
final class BundleManager {

    /**
     * ImageLoader, Sound and TextLoader pass their paths through this before opening them.
     */
    static String rewriteResource1(String name) {
        return name;
    }

    static String rewriteJadParam1(String name) {
        return name;
    }
}
