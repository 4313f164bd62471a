package de.valrovan.navship.progressing;

/**
 * Parsed attribute values for one Marrekrite. The parser always overwrites every field, so these
 * initial values never reach the snippet.
 */
public class MarrekriteAttribute
{
    boolean container_winteropen            = false;
    String  gebiedsnummer                   = null;
    String  gemeente_frl                    = null;
    String  plaatselijkebenaming            = null;
    String  naam                            = null;
    /**
     * -1 after parsing means the count was missing.
     */
    int     meerpalen_aantal;
    int     kanoplek;
    int     lengte_aanleg                   = 0;
    int     lengte_walsteigers;
    int     walsteigers                     = 0;
    boolean walverbinding                   = false;
    boolean wandelmogelijkheid              = false;
    boolean aansluiting_wandelnetwerk       = false;
    boolean fietsmogelijkheid               = false;
    boolean aansluiting_fietsnetwerk        = false;
    boolean kamperen                        = false;
    boolean aansluiting_wegen               = false;
    boolean container                       = false;
    boolean vogelrustgebied                 = false;
}
