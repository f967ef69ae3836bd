/*
 * Checked exception that carries a message and the instruction that failed, so a handler can
 * inspect its URI.
 */
package cn.lorlavik.tekismmall.instruction;

/**
 * 指令的执行异常类
 */
public class InstructionException extends Exception {

	private ClientInstruction instruction;

	public InstructionException(ClientInstruction instruction, String message) {
		super(message);
		this.instruction = instruction;
	}

	public ClientInstruction getInstruction() {
		return instruction;
	}
}
