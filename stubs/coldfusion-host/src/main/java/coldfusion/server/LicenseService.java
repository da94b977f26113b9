// Stand-in for the host runtime's licence service. It answers the standard edition, so every rule
// the code keeps for that edition stays in force.
package coldfusion.server;

public class LicenseService {

    public boolean isStandard() {
        return true;
    }
}
