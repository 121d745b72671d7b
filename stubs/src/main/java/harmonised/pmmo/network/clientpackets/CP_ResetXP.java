// Stand-in for Project MMO's CP_ResetXP (harmonised.pmmo.network.clientpackets): tells the client to clear its XP.
package harmonised.pmmo.network.clientpackets;

public class CP_ResetXP {
    public CP_ResetXP() {
    }

    @Override
    public String toString() {
        return "CP_ResetXP";
    }
}
