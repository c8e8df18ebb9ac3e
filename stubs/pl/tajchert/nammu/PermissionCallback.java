// Stand-in for the Nammu permission library's callback (pl.tajchert.nammu), written from its callers.
package pl.tajchert.nammu;

public interface PermissionCallback {

    void permissionGranted();

    void permissionRefused();
}
