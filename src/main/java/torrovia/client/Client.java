package torrovia.client;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * The applet that the web page embeds. Parameters: "id_strumento", "<id_strumento>_driverClassName",
 * "jSessionId" and "um" (the backend's units, "id^description|..."). The page's script calls
 * ricevi, getMsgString and readFromFile.
 */
public class Client extends Applet {

    String jSessionId;

    Driver driver;

    @Override
    public void init() {
        String id_strumento = getParameter("id_strumento");
        jSessionId = getParameter("jSessionId");
        try {
            driver = Driver.getInstance(getParameter(id_strumento + "_driverClassName"), this, id_strumento);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        driver.buildUM(getParameter("um"));
        setLayout(new BorderLayout());
        add(driver.getConsole(), BorderLayout.CENTER);
    }

    public void ricevi(String serial, String port, int num_tentativi) {
        ((GlucoMenLXMioPlusDriver) driver).ricevi(serial, port, num_tentativi);
    }

    public String getMsgString() {
        return ((GlucoMenLXMioPlusDriver) driver).getMsgString();
    }

    public void readFromFile(String path) throws FileNotFoundException {
        driver.readFromFile(new File(path));
    }
}
