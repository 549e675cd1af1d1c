/*
 * Wraps one packed colour int; ItemViewModel.ColorScheme keeps an array of these.
 */
package os.useful.radio.manele.romania;

public class ColorSwatch {
    public int color;

    public ColorSwatch(int color) {
        this.color = color;
    }
}
