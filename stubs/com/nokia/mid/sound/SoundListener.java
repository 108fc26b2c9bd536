// Stand-in for the phone's Nokia UI API: the type that Sound.setSoundListener takes.
package com.nokia.mid.sound;

public interface SoundListener
{
}
