import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Shows how far a long job is, out of a total that the job may set later.
 */
public class ProgressScreen extends Form {

    private Gauge gauge;

    public ProgressScreen(int max) {
        super("\u0110ang x\u01b0\u0309 ly\u0301...");
        // A Gauge needs a total of at least 1.
        gauge = new Gauge(null, false, Math.max(max, 1), 0);
        append(gauge);
    }

    public void setValue(int value) {
        gauge.setValue(value);
    }

    public void setMax(int max) {
        gauge.setMaxValue(Math.max(max, 1));
    }
}
