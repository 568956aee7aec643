package org.galvirio.ccs.camera;

/**
 * The cameras whose subsystems are described by the data dictionaries.
 */
public enum Camera {

    AUXTEL("ATCamera", "auxtel"),
    COMCAM("CCCamera", "comcam"),
    MAIN_CAMERA("MTCamera", "main-camera");

    private final String cscName;
    private final String cameraName;

    Camera(String cscName, String cameraName) {
        this.cscName = cscName;
        this.cameraName = cameraName;
    }

    /**
     * @return the name of the camera's CSC, e.g. "ATCamera"
     */
    public String getCscName() {
        return cscName;
    }

    /**
     * @return the name of the folder, under dict/, that holds the camera's dictionaries
     */
    public String cameraName() {
        return cameraName;
    }
}
