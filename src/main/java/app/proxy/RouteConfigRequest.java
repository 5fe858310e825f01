package app.proxy;

import java.util.List;
import java.util.Set;

/**
 * The input of VpnRouteConfig.buildConfig: the routing mode, the domains to route, the directory
 * of the rule set files and the rule set tags the profile already loads.
 */
public final class RouteConfigRequest {
    public final String mode;
    public final List domains;
    public final String ruleSetDir;
    public final Set loadedRuleSets;

    public RouteConfigRequest(String mode, List domains, String ruleSetDir, Set loadedRuleSets) {
        this.mode = mode;
        this.domains = domains;
        this.ruleSetDir = ruleSetDir;
        this.loadedRuleSets = loadedRuleSets;
    }
}
