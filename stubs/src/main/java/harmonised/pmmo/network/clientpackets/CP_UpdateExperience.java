// Stand-in for Project MMO's CP_UpdateExperience (harmonised.pmmo.network.clientpackets): one skill's XP for the client.
package harmonised.pmmo.network.clientpackets;

public class CP_UpdateExperience {
    private final String skill;
    private final long xp;

    public CP_UpdateExperience(String skill, long xp) {
        this.skill = skill;
        this.xp = xp;
    }

    @Override
    public String toString() {
        return "CP_UpdateExperience " + skill + "=" + xp;
    }
}
