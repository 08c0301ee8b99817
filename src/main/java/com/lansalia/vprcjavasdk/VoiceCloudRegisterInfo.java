/*
 * Gson target for the measurements the cloud returns for a voice. The fields are filled by
 * reflection from keys of the same names and are only read through the getters.
 */
package com.lansalia.vprcjavasdk;

/**
 * The cloud's answers about a voice (Gson): its "feature" object holds what was measured on it.
 */
public class VoiceCloudRegisterInfo {
    /**
     * Energies in dB, avg_snr in dB, total_voice_length in seconds, gender from 0 (male) to 1
     * (female).
     */
    public static class FeatureBean {
        private double avg_noise_energy;
        private double avg_signal_energy;
        private double avg_snr;
        private double total_voice_length;
        /**
         * analygender applies its 0.5 threshold to this same value, reading it as feature.gender
         * straight from the JSON.
         */
        private double gender;

        public double getAvg_noise_energy() {
            return avg_noise_energy;
        }

        public double getAvg_signal_energy() {
            return avg_signal_energy;
        }

        public double getAvg_snr() {
            return avg_snr;
        }

        public double getTotal_voice_length() {
            return total_voice_length;
        }

        public double getGender() {
            return gender;
        }
    }
}
