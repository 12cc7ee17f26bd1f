/*
 * Mirrors text written to a response PrintWriter into a BodyBuffer. Each overridden write, print
 * and println forwards to the delegate first and then appends the same text, and close marks the
 * buffer complete before closing the delegate.
 */
package valvadex.xtra.jakarta.body;

import java.io.PrintWriter;

import valvadex.agent.trace.body.BodyBuffer;

/**
 * HTTP 응답 본문을 텍스트로 캡처하는 PrintWriter Wrapper. 대상 PrintWriter의 정상 동작을 보장하면서 출력 텍스트를 버퍼에 복사합니다.
 */
public class PrintWriterWrapper extends PrintWriter {

    private final PrintWriter delegate;
    private final BodyBuffer buffer;

    public PrintWriterWrapper(PrintWriter delegate, BodyBuffer buffer) {
        // Overloads not overridden here, such as print(int) or println(Object), are inherited from
        // PrintWriter and go through this object's write or println, so their text is captured
        // too.
        super(delegate);
        this.delegate = delegate;
        this.buffer = buffer;
    }

    @Override
    public void write(int c) {
        delegate.write(c);
        buffer.appendString(String.valueOf((char) c));
    }

    @Override
    public void write(char[] buf) {
        delegate.write(buf);
        buffer.appendChars(buf, 0, buf.length);
    }

    @Override
    public void write(char[] buf, int off, int len) {
        delegate.write(buf, off, len);
        buffer.appendChars(buf, off, len);
    }

    @Override
    public void write(String s) {
        delegate.write(s);
        buffer.appendString(s);
    }

    @Override
    public void write(String s, int off, int len) {
        delegate.write(s, off, len);
        // The substring ends at off + len, so s = "hello", off = 1, len = 3 appends "ell", the
        // same text the delegate wrote.
        buffer.appendString(s.substring(off, off + len));
    }

    @Override
    public void print(String s) {
        delegate.print(s);
        buffer.appendString(s);
    }

    @Override
    public void println(String s) {
        delegate.println(s);
        buffer.appendString(s);
        buffer.appendString("\n");
    }

    @Override
    public void println() {
        delegate.println();
        buffer.appendString("\n");
    }

    @Override
    public void flush() {
        // Flushing only forwards. The buffer is marked complete only by close.
        delegate.flush();
    }

    @Override
    public void close() {
        // Unlike the request wrappers, close only marks the buffer complete and sends nothing; the
        // buffer stays reachable through the trace context.
        buffer.markComplete();
        delegate.close();
    }

    @Override
    public boolean checkError() {
        return delegate.checkError();
    }
}
