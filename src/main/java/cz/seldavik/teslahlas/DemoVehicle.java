/*
 * Simulates a vehicle for demo mode without contacting a real car. reason() checks that an action
 * is in ACTIONS, that its temperature parameter fits that action, that the scenario is READY and,
 * for the charging actions, that the cable is plugged in. It returns an empty string when the
 * action is allowed and a Czech message otherwise. apply() runs that check first and changes the
 * flags only when it passes. restored() rebuilds an instance from saved values, and voiceAction()
 * maps a voice command kind to an action name.
 */
package cz.seldavik.teslahlas;

final class DemoVehicle {
    static final String[] ACTIONS = {"climate_on", "climate_off", "set_temps", "preconditioning_max_on",
            "preconditioning_max_off", "charge_start", "charge_stop", "flash_lights", "honk_horn", "wake_up"};
    enum Scenario { READY, OFFLINE, DISCONNECTED, UNKNOWN }
    private Scenario scenario = Scenario.READY;
    /**
     * Invariants: charging is true only while cable is true, and maximum is true only while
     * climate is true. cable(), climate_off and restored() keep these rules.
     */
    private boolean cable = true, charging, climate, maximum;
    private double targetTemperature = 22;

    Scenario scenario() { return scenario; }
    boolean cable() { return cable; }
    boolean charging() { return charging; }
    boolean climate() { return climate; }
    boolean maximum() { return maximum; }
    double targetTemperature() { return targetTemperature; }
    /**
     * A null scenario becomes UNKNOWN, which reason() treats as blocking.
     */
    void scenario(Scenario value) { scenario = value == null ? Scenario.UNKNOWN : value; }
    void cable(boolean value) { cable = value; if (!value) charging = false; }

    static boolean validTemperature(double value) {
        // Accepts half-degree steps from 16 to 28. For 21.5, value*2 is 43, which equals rint(43),
        // so it passes. For 21.3, value*2 is 42.6 against 43, so it fails.
        return Double.isFinite(value) && value >= 16 && value <= 28 && value * 2 == Math.rint(value * 2);
    }

    String reason(String action, double temperature) {
        boolean supported = false;
        for (String allowed : ACTIONS) supported |= allowed.equals(action);
        if (!supported) return "Demo: nepodporovaná akce.";
        // NaN means "no parameter". set_temps needs a valid temperature, while every other action
        // is rejected unless it passes NaN, so climate_on with 22 fails here.
        if ("set_temps".equals(action) ? !validTemperature(temperature) : !Double.isNaN(temperature))
            return "Demo: neplatné parametry; teplota musí být 16–28 °C po 0,5.";
        // Parameter errors are reported before availability, so a bad temperature is named even
        // when the car is offline.
        if (scenario == Scenario.OFFLINE) return "Demo: ukázkové auto je offline, akce se nesimuluje.";
        if (scenario == Scenario.DISCONNECTED) return "Demo: ukázkové auto není připojené.";
        if (scenario == Scenario.UNKNOWN) return "Demo: dostupnost ukázkového auta není známá.";
        if (("charge_start".equals(action) || "charge_stop".equals(action)) && !cable)
            return "Demo: ukázkový nabíjecí kabel je odpojený.";
        return "";
    }

    String apply(String action, double targetTemperature) {
        String blocked = reason(action, targetTemperature);
        if (!blocked.isEmpty()) return blocked;
        // flash_lights, honk_horn and wake_up pass the checks and return the simulation message
        // but change no state.
        if ("climate_on".equals(action)) climate = true;
        else if ("climate_off".equals(action)) climate = maximum = false;
        else if ("set_temps".equals(action)) this.targetTemperature = targetTemperature;
        else if ("preconditioning_max_on".equals(action)) climate = maximum = true;
        else if ("preconditioning_max_off".equals(action)) maximum = false;
        else if ("charge_start".equals(action)) charging = true;
        else if ("charge_stop".equals(action)) charging = false;
        return "SIMULACE: " + VehicleActions.label(action)
                + ". Změna pouze v demu; autu se nic neposlalo.";
    }

    static String voiceAction(VoiceCommands.Kind kind) {
        switch (kind) {
            case FLASH: return "flash_lights";
            case HORN: return "honk_horn";
            case WAKE: return "wake_up";
            case CLIMATE_ON: return "climate_on";
            case CLIMATE_OFF: return "climate_off";
            case SET_TEMPS: return "set_temps";
            case CHARGE_START: return "charge_start";
            case CHARGE_STOP: return "charge_stop";
            case PRECONDITIONING_MAX_ON: return "preconditioning_max_on";
            case PRECONDITIONING_MAX_OFF: return "preconditioning_max_off";
            default: return "";
        }
    }

    /** Restores saved demo simulation state, normalizing inconsistent flags and temperature. */
    static DemoVehicle restored(Scenario scenario, boolean cable, boolean charging, boolean climate,
                                boolean maximum, double temperature) {
        DemoVehicle vehicle = new DemoVehicle();
        vehicle.scenario(scenario);
        vehicle.cable = cable;
        vehicle.charging = cable && charging;
        vehicle.climate = climate;
        vehicle.maximum = climate && maximum;
        vehicle.targetTemperature = validTemperature(temperature) ? temperature : 22;
        return vehicle;
    }
}
