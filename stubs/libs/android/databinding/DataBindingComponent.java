// Stand-in for the Android Data Binding Library's DataBindingComponent (a type only).
package android.databinding;

public interface DataBindingComponent {
}
