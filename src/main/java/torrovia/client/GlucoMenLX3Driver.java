/*
 * Configures the inherited LX Mio Plus driver with model name "lx3".
 */
package torrovia.client;

public class GlucoMenLX3Driver extends GlucoMenLXMioPlusDriver {

    public GlucoMenLX3Driver() {
        super("lx3");
    }
    
}
