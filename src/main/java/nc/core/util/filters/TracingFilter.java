/*
 * Servlet filter, run once per request, that copies the trace id of the current Brave span into
 * the X-B3-TraceId response header and then passes the request down the chain.
 */
package nc.core.util.filters;

import brave.Span;
import brave.Tracer;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Sets the response header X-B3-TraceId to the current trace id.
 */
public class TracingFilter extends OncePerRequestFilter {

    private final Tracer tracer;

    public TracingFilter(Tracer tracer) {
        this.tracer = tracer;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        Span span = tracer.currentSpan();
        if (span != null) {
            response.setHeader("X-B3-TraceId", span.context().traceIdString());
        }
        // The header is set before the chain runs, since headers added after the response is
        // committed are dropped.
        filterChain.doFilter(request, response);
    }
}
