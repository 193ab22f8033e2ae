package android.support.v4.app;

/** Stand-in for the support library's Fragment, which Glide 3's with(...) overloads name; the app never makes one. */
public class Fragment {
}
