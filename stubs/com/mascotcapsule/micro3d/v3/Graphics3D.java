package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

/**
 * Plain stand-in for the handset's 3D renderer, which MicroEmulator does not have. The game draws in
 * 2D with lcdui; this only lets go of the Graphics it was bound to.
 */
public class Graphics3D
{
	public void release(Graphics graphics)
	{
	}
}
