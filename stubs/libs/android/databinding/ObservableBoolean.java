// Stand-in for the Android Data Binding Library's ObservableBoolean (a type only).
package android.databinding;

public class ObservableBoolean {
}
