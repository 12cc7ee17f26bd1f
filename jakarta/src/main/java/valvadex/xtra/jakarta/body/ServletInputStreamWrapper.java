package valvadex.xtra.jakarta.body;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.IOException;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.body.BodyBuffer;

/**
 * HTTP 요청 본문을 캡처하기 위한 ServletInputStream wrapper 클래스. 대상 ServletInputStream의 정상 동작을 보장하면서 읽은 바이트만
 * 버퍼에 복사합니다.
 */
public class ServletInputStreamWrapper extends ServletInputStream {



	/** 감시하는 원본 ServletInputStream */
	private final ServletInputStream delegate;

	/** 요청 본문을 버퍼링하는 객체 */
	private final BodyBuffer buffer;

	/** EOF 도달 여부 (중복 전송 방지) */
	private boolean eofSent;


	/**
	 * ServletInputStreamWrapper 생성자
	 *
	 * @param delegate 원본 ServletInputStream
	 * @param buffer 본문 저장 버퍼
	 */
	public ServletInputStreamWrapper(ServletInputStream delegate, BodyBuffer buffer) {

		// The no-argument ServletInputStream constructor is enough. All reads go to delegate.
		this.delegate = delegate;
		this.buffer = buffer;
		this.eofSent = false;

	}

	/**
	 * read()
	 * <p>
	 * 한 바이트 읽기 및 버퍼 기록
	 * </p>
	 *
	 * @return 읽은 바이트 (0-255) 또는 -1 (EOF 도달)
	 * @throws IOException 읽기 오류 발생 시
	 */
	@Override
	public int read() throws IOException {
		// 원본 스트림에서 읽기
		int b = delegate.read();

		// Any value other than -1 is a single byte from 0 to 255 and is appended on its own.
		if (b == -1) {
			// EOF 도달
			onEof();
		} else {
			// 버퍼에 읽은 바이트 추가
			buffer.appendByte(b);
		}

		return b;
	}

	/**
	 * read(byte[])
	 * <p>
	 * 배열로 데이터 읽기 및 버퍼 기록
	 * </p>
	 *
	 * @param b 읽을 대상 바이트 배열
	 * @return 실제 읽은 바이트 수 또는 -1 (EOF 도달)
	 * @throws IOException 읽기 오류 발생 시
	 */
	@Override
	public int read(byte[] b) throws IOException {

		// A count of 0 copies nothing. Only -1 ends the stream.
		int len = delegate.read(b);
		if (len == -1) {
			onEof();
		} else if (len > 0) {
			buffer.append(b, 0, len);
		}
		return len;
	}

	/**
	 * read(byte[], int, int)
	 * <p>
	 * 지정된 범위 데이터 읽기 및 버퍼 기록
	 * </p>
	 *
	 * @param b 읽을 대상 바이트 배열
	 * @param off 시작 오프셋
	 * @param len 읽을 최대 길이
	 * @return 실제 읽은 바이트 수 또는 -1 (EOF 도달)
	 * @throws IOException 읽기 오류 발생 시
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {

		// 원본 스트림에서 읽기
		int bytesRead = delegate.read(b, off, len);

		if (bytesRead == -1) {
			// EOF 도달
			onEof();
		} else if (bytesRead > 0) {
			// 읽은 바이트를 버퍼에 추가
			buffer.append(b, off, bytesRead);

			// With debug on, this logs each chunk with the running total against the buffer
			// capacity, which shows when the size limit is reached.
			if (ConfTrace.debug_http_body_enabled)
				Logger.println("HttpBodyJakarta", 10, "read " + bytesRead
						+ " bytes, total=" + buffer.length() + "/" + buffer.capacity());

		}

		return bytesRead;
	}

	/**
	 * readLine(byte[], int, int)
	 * <p>
	 * 한 줄 읽기 및 버퍼 기록
	 * </p>
	 *
	 * @param b 읽을 대상 바이트 배열
	 * @param off 시작 오프셋
	 * @param len 읽을 최대 길이
	 * @return 실제 읽은 바이트 수 또는 -1 (EOF 도달)
	 * @throws IOException 읽기 오류 발생 시
	 */
	@Override
	public int readLine(byte[] b, int off, int len) throws IOException {

		// 원본 스트림에서 한 줄 읽기
		int bytesRead = delegate.readLine(b, off, len);

		// ServletInputStream.readLine keeps the line terminator in the array, so unlike the reader
		// wrapper, original line endings are captured.
		if (bytesRead == -1) {
			// EOF 도달
			onEof();
		} else if (bytesRead > 0) {
			// 읽은 바이트를 버퍼에 추가
			buffer.append(b, off, bytesRead);
		}

		return bytesRead;
	}

	/**
	 * close()
	 * <p>
	 * 스트림 종료 및 본문 전송
	 * </p>
	 *
	 * @throws IOException 종료 오류 시
	 */
	@Override
	public void close() throws IOException {

		// EOF 처리 및 본문 전송
		onEof();

		// 원본 스트림 종료
		delegate.close();
	}

	/**
	 * isFinished()
	 * <p>
	 * 모든 데이터 읽기 완료 여부 확인
	 * </p>
	 *
	 * @return 모든 데이터 읽기 완료 시 true
	 */
	@Override
	public boolean isFinished() {

		// A true result here does not trigger onEof. Only a -1 read or close() completes and
		// flushes the buffer.
		return delegate.isFinished();
	}

	/**
	 * isReady()
	 * <p>
	 * 비동기 읽기 준비 여부 확인
	 * </p>
	 *
	 * @return 비동기 읽기 준비 시 true
	 */
	@Override
	public boolean isReady() {

		return delegate.isReady();
	}

	/**
	 * setReadListener(ReadListener)
	 * <p>
	 * 비동기 읽기 리스너 설정
	 * </p>
	 *
	 * @param readListener 읽기 이벤트 리스너
	 */
	@Override
	public void setReadListener(ReadListener readListener) {

		// The listener is registered on delegate. Readiness and completion always reflect the
		// delegate's state.
		delegate.setReadListener(readListener);
	}

	/**
	 * available()
	 * <p>
	 * 읽을 수 있는 바이트 수 확인
	 * </p>
	 *
	 * @return 읽을 수 있는 바이트 수
	 * @throws IOException 확인 오류 발생 시
	 */
	@Override
	public int available() throws IOException {

		// Only reports the delegate's count. Nothing is captured.
		return delegate.available();
	}

	/**
	 * 내부 헬퍼 메서드: EOF 처리 및 본문 전송
	 */
	private void onEof() {

		// Reached from both an end-of-stream read and close(). The flag keeps markComplete and
		// flushRequestBody to a single call.
		if (!eofSent) {
			eofSent = true;
			// BodyBuffer의 complete 플래그 설정
			buffer.markComplete();
			// 캡처된 본문을 전송
			HttpBodyCapture.flushRequestBody(buffer);
		}
	}
}
