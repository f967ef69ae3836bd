/*
 * Contract for a runnable instruction: execute acts on a Context and reports failures as
 * InstructionException.
 */
package cn.lorlavik.tekismmall.instruction;

import android.content.Context;

/**
 * 指令接口
 */
public interface Instruction {

	public abstract void execute(Context context) throws InstructionException;

}
