package valvadex.xtra.jakarta.body;

import java.io.BufferedReader;
import java.io.IOException;

import valvadex.agent.trace.body.BodyBuffer;

/**
 * HTTP 요청 본문을 텍스트로 캡처하는 BufferedReader Wrapper. 대상 BufferedReader의 정상 동작을 보장하면서 읽은 문자를
 * 버퍼에 복사합니다.
 */
public class BufferedReaderWrapper extends BufferedReader {

    private final BufferedReader delegate;

    /** 요청 본문을 버퍼링하는 객체 */
    private final BodyBuffer buffer;

    /** EOF 도달 여부 (중복 전송 방지) */
    private boolean eofSent;

    /**
     * BufferedReaderWrapper 생성자
     * <p>
     * 
     * @param delegate
     *            원본 BufferedReader
     * @param buffer
     *            본문 저장 버퍼
     */
    public BufferedReaderWrapper(BufferedReader delegate, BodyBuffer buffer) {

        // The superclass only needs a Reader to be constructed. Every overridden method reads from
        // delegate directly, not through BufferedReader's own buffer.
        super(delegate);
        this.delegate = delegate;
        this.buffer = buffer;
        this.eofSent = false;
    }

    public int read() throws IOException {
        // 원본 스트림에서 읽기
        int ch = delegate.read();

        if (ch == -1) {
            // EOF 도달
            onEof();
        } else {
            // 텍스트 추가
            buffer.appendString(String.valueOf((char) ch));
        }

        return ch;
    }

    @Override
    public int read(char[] cbuf) throws IOException {
        
        // A count of 0 copies nothing. Only -1 is treated as end of stream.
        int len = delegate.read(cbuf);
        if (len == -1) {
            onEof();
        } else if (len > 0) {
            buffer.appendChars(cbuf, 0, len);
        }
        return len;
    }
    /**
     * 지정된 범위로 문자를 읽고 읽은 문자를 버퍼에 추가합니다.
     *
     * @param cbuf 읽을 대상 문자 배열
     * @param off  시작 오프셋
     * @param len  읽을 최대 길이
     * @return 실제 읽은 문자 수
     * @throws IOException 읽기 오류 발생 시
     */

    public int read(char[] cbuf, int off, int len) throws IOException {

        // 원본 스트림에서 읽기
        int charsRead = delegate.read(cbuf, off, len);

        if (charsRead == -1) {
            // EOF 도달
            onEof();
        } else if (charsRead > 0) {
            buffer.appendChars(cbuf, off, charsRead);
        }

        return charsRead;
    }

    public String readLine() throws IOException {

        // 원본 스트림에서 한 줄 읽기
        String line = delegate.readLine();

        if (line == null) {
            // EOF 도달
            onEof();
        } else {
            // 라인 추가 (개행 문자 복원)
            buffer.appendString(line);
            // readLine strips the line terminator, so one "\n" is appended per line. "\r\n" input
            // is recorded as "\n", and an unterminated last line still gains one.
            buffer.appendString("\n");
        }

        return line;
    }

    /**
     * ready()
     * <p>
     * 스트림 읽기 준비 상태 확인
     * </p>
     * 
     * @return 읽기 가능하면 true
     * @throws IOException
     *             상태 확인 오류 시
     */
    public boolean ready() throws IOException {

        // Only checks the delegate. Nothing is read, so nothing is captured.
        return delegate.ready();
    }

    /**
     * close()
     * <p>
     * 스트림 종료 및 본문 전송
     * </p>
     * 
     * @throws IOException
     *             종료 오류 시
     */

    public void close() throws IOException {

        // EOF 처리 및 본문 전송
        onEof();

        // 원본 스트림 종료
        delegate.close();
    }

    /**
     * skip(long)
     * <p>
     * 지정된 문자 수 건너뛰기
     * </p>
     * 
     * @param n
     *            건너뛸 문자 수
     * @return 실제 건너뛴 문자 수
     * @throws IOException
     *             건너뛰기 오류 시
     */

    public long skip(long n) throws IOException {

        // 원본 스트림 건너뛰기
        return delegate.skip(n);
    }

    /**
     * markSupported()
     * <p>
     * 마크 기능 지원 여부 확인
     * </p>
     * 
     * @return 마크 기능 지원 시 true
     */

    public boolean markSupported() {

        // mark and reset act only on delegate. Characters read again after reset() are appended to
        // the buffer a second time, and characters passed over by skip() are never captured.
        return delegate.markSupported();
    }

    /**
     * mark(int)
     * <p>
     * 현재 위치 마크
     * </p>
     * 
     * @param readAheadLimit
     *            선읽기 제한 문자 수
     * @throws IOException
     *             마크 설정 오류 시
     */

    public void mark(int readAheadLimit) throws IOException {

        // 원본 스트림 마크
        delegate.mark(readAheadLimit);
    }

    /**
     * reset()
     * <p>
     * 마크 위치로 되돌아가기
     * </p>
     * 
     * @throws IOException
     *             리셋 오류 시
     */

    public void reset() throws IOException {

        // 원본 스트림 리셋
        delegate.reset();
    }

    /**
     * 내부 헬퍼 메서드: EOF 처리 및 본문 전송
     */

    private void onEof() {

        // Reached from both an end-of-stream read and close(). The flag makes markComplete and the
        // flush happen once per wrapper.
        if (!eofSent) {
            eofSent = true;
            // BodyBuffer의 complete 플래그 설정
            buffer.markComplete();
            // 캡처된 본문을 전송
            HttpBodyCapture.flushRequestBody(buffer);
        }
    }

}
