/*
 * Gluco Men Areo 2k driver configured with the "Tech2k" variant name.
 */
package torrovia.client;

public class GlucoFixTech2kDriver extends GlucoMenAreo2kDriver {

    public GlucoFixTech2kDriver() {
        super("Tech2k");
    }
}
