/*
 * Holds whether TURN relaying is on, which server to use and the connection type, all as plain
 * values with no checks.
 */
package org.pjsip.transport;

/*
 * TURN configuration.
 */
public class TurnConfig
{
    /*
     * Enable TURN relay with this transport.
     */
    private boolean enableTurn;

    /*
     * TURN server to use
     */
    private String turnServer = "";
    /**
     * Type of connection to the TURN server.
     */
    private int turnTransportType;

    /**
     * A new instance has TURN off, an empty server string and transport type 0.
     */
    public TurnConfig()
    {
    }

    public boolean getEnableTurn()
    {
        return enableTurn;
    }

    public void setEnableTurn(boolean enableTurn)
    {
        this.enableTurn = enableTurn;
    }

    public int getTurnTransportType()
    {
        return turnTransportType;
    }

    public void setTurnTransportType(int turnTransportType)
    {
        this.turnTransportType = turnTransportType;
    }

    public String getTurnServer()
    {
        return turnServer;
    }

    public void setTurnServer(String turnServer)
    {
        this.turnServer = turnServer;
    }

    @Override
    public String toString()
    {
        // The transport type is shown through TurnTransportType.getName instead of as its number;
        // the server is quoted, so an unset one prints as turnServer=''.
        return "TurnConfig{" +
                "enableTurn=" + enableTurn +
                ", turnServer='" + turnServer + '\'' +
                ", turnTransportType=" + TurnTransportType.getName(turnTransportType) +
                '}';
    }
}
