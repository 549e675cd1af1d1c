// Stand-in for the Android Data Binding Library's ObservableInt (a type only).
package android.databinding;

public class ObservableInt {
}
