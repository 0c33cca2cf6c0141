package androidx.databinding;

/**
 * The app's binding component; the app declares no binding adapters that need an instance.
 */
public interface DataBindingComponent {
}
