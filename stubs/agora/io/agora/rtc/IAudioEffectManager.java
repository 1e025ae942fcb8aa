// Stand-in for Agora's RTC SDK: the audio effect calls that this project makes.
package io.agora.rtc;

public interface IAudioEffectManager {
    int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish, int startPos);

    int stopAllEffects();
}
